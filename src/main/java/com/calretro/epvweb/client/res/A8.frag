precision mediump float;
uniform sampler2D myTexture;
uniform vec4 penCol;
uniform float globalAlpha;
varying vec2 v_tex;
void main()
{
	gl_FragColor = vec4(penCol.rgb * globalAlpha, penCol.a * texture2D(myTexture, v_tex).a);
}

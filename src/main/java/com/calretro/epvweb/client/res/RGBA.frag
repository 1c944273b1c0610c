precision mediump float;
uniform sampler2D myTexture;
uniform vec4 penCol;
uniform float globalAlpha;
varying vec2 v_tex;
void main()
{
	vec4 c = texture2D(myTexture, v_tex) * penCol;
	gl_FragColor = vec4(c.rgb * globalAlpha, c.a);
}

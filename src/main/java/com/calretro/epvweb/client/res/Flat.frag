precision mediump float;
uniform vec4 penCol;
uniform float globalAlpha;
void main()
{
	gl_FragColor = vec4(penCol.rgb * globalAlpha, penCol.a);
}

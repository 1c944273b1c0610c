precision highp float;
uniform sampler2D myTexture;
uniform vec2 cWL;
uniform float globalAlpha;
varying vec2 v_tex;
void main()
{
	vec4 t = texture2D(myTexture, v_tex);
	// red holds the high byte, green the low byte
	vec3 v = vec3(t.r * 65280.0 + t.g * 255.0);
	gl_FragColor = vec4(clamp((v - cWL.y) / cWL.x + 0.5, 0.0, 1.0) * globalAlpha, 1.0);
}

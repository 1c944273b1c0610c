attribute vec2 a_position;
attribute vec2 a_texcoord;
uniform mat3 mTransform;
varying vec2 v_tex;
void main()
{
	gl_Position = vec4((mTransform * vec3(a_position, 1.0)).xy, 0.0, 1.0);
	v_tex = a_texcoord;
}

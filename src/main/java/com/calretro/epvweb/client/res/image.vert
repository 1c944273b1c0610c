attribute vec2 a_position;
attribute vec2 a_texcoord;
uniform mat3 mUnitsToWorld;
uniform mat3 mUnitsToTex;
uniform mat3 mWorldToProjected;
varying vec2 v_tex;
void main()
{
	gl_Position = vec4((mWorldToProjected * mUnitsToWorld * vec3(a_position, 1.0)).xy, 0.0, 1.0);
	v_tex = (mUnitsToTex * vec3(a_texcoord, 1.0)).xy;
}

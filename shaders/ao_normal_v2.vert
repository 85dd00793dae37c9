varying vec3 n;
void main()
{
	n = normalize(gl_NormalMatrix * gl_Normal);
	gl_Position = ftransform();
}

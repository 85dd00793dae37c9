varying float dist;
void main()
{
	dist = -(gl_ModelViewMatrix * gl_Vertex).z;
	gl_Position = ftransform();
}

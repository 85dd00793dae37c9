uniform float reflectAmount;
void main()
{
	gl_FragColor = vec4(reflectAmount, reflectAmount, reflectAmount, 1.0);
}

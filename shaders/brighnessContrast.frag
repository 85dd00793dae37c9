uniform sampler2D texture;
uniform float brightness, contrast;
void main()
{
	vec4 c = texture2D(texture, gl_TexCoord[0].st);
	gl_FragColor = vec4((c.rgb - 0.5) * contrast + 0.5 + brightness, c.a);
}

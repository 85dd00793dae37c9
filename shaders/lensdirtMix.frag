uniform sampler2D colmap;
uniform sampler2D dirtimage;
uniform sampler2D dirtmap;
uniform float amount;
void main()
{
	vec2 uv = gl_TexCoord[0].st;
	gl_FragColor = texture2D(colmap, uv) + texture2D(dirtimage, uv) * texture2D(dirtmap, uv) * amount;
}

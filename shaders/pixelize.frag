uniform sampler2D texture;
uniform float scaleX, scaleY;
void main()
{
	vec2 blocks = vec2(max(1.0, 200.0 * (1.0 - scaleX)), max(1.0, 200.0 * (1.0 - scaleY)));
	vec2 uv = (floor(gl_TexCoord[0].st * blocks) + 0.5) / blocks;
	gl_FragColor = texture2D(texture, uv);
}

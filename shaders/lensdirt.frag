uniform sampler2D colmap;
uniform float uScale, uBias, ghostX, ghostY;
void main()
{
	vec4 c = texture2D(colmap, gl_TexCoord[0].st + vec2(ghostX, ghostY));
	gl_FragColor = max(c + uBias, vec4(0.0)) * uScale;
}

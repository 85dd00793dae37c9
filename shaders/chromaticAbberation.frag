uniform sampler2D texSharp;
uniform sampler2D texBlur;
uniform float tx, ty, radR, radG, radB, radius;
void main()
{
	vec2 uv = gl_TexCoord[0].st;
	vec2 center = vec2(tx, ty);
	vec2 d = uv - center;
	float edge = clamp(length(d) * radius - 0.5, 0.0, 1.0);
	vec4 sharp = vec4(texture2D(texSharp, uv - d * radR * 0.1).r, texture2D(texSharp, uv - d * radG * 0.1).g, texture2D(texSharp, uv - d * radB * 0.1).b, 1.0);
	vec4 blurred = vec4(texture2D(texBlur, uv - d * radR * 0.1).r, texture2D(texBlur, uv - d * radG * 0.1).g, texture2D(texBlur, uv - d * radB * 0.1).b, 1.0);
	gl_FragColor = mix(sharp, blurred, edge);
}

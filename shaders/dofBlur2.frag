uniform sampler2D t1;
uniform sampler2D depthpacked;
uniform float amount, fadein, clear, fadeout, yAmount, brighten;
float depthAt(sampler2D tex, vec2 uv)
{
	vec3 c = texture2D(tex, uv).rgb;
	return (1.0 - dot(c, vec3(1.0, 1.0 / 255.0, 1.0 / 65025.0))) * 100.0;
}
void main()
{
	vec2 uv = gl_TexCoord[0].st;
	float d = depthAt(depthpacked, uv);
	float blur = d < clear - fadein ? 1.0 : d < clear ? (clear - d) / max(fadein, 0.001) : clamp((d - clear) / max(fadeout, 0.001), 0.0, 1.0);
	blur = clamp(blur + yAmount * abs(uv.y - 0.5) * 2.0, 0.0, 1.0);
	float r = amount * blur / 100.0;
	vec4 sum = vec4(0.0);
	for (int i = 0; i < 12; i++) {
		float a = float(i) * 0.523599;
		sum += texture2D(t1, uv + vec2(cos(a), sin(a)) * r);
	}
	gl_FragColor = mix(texture2D(t1, uv), sum / 12.0 * brighten, blur);
}

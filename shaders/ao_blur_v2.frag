uniform sampler2D depthpacked;
uniform sampler2D normal;
uniform sampler2D ao_tex;
uniform int direction;
uniform float strength, blur_min_normal, out_mix;
float depthAt(sampler2D tex, vec2 uv)
{
	vec3 c = texture2D(tex, uv).rgb;
	return (1.0 - dot(c, vec3(1.0, 1.0 / 255.0, 1.0 / 65025.0))) * 100.0;
}
void main()
{
	vec2 uv = gl_TexCoord[0].st;
	vec2 stepv = direction == 0 ? vec2(strength / 10.0, 0.0) : vec2(0.0, strength / 10.0);
	float d = depthAt(depthpacked, uv);
	vec3 n = texture2D(normal, uv).rgb;
	vec3 sum = vec3(0.0);
	float weight = 0.0;
	for (int i = -4; i <= 4; i++) {
		vec2 p = uv + stepv * float(i) / 4.0;
		if (abs(depthAt(depthpacked, p) - d) < 1.0 && distance(texture2D(normal, p).rgb, n) < blur_min_normal * 5.0) {
			sum += texture2D(ao_tex, p).rgb;
			weight += 1.0;
		}
	}
	vec4 orig = texture2D(ao_tex, uv);
	vec3 blurred = weight > 0.0 ? sum / weight : orig.rgb;
	gl_FragColor = vec4(orig.rgb + (blurred - orig.rgb) * out_mix, 1.0);
}

uniform sampler2D depthpacked;
uniform sampler2D normal;
uniform float s, rad, min_normaldist, min_depthdist, depth_mult, amount;
float depthAt(sampler2D tex, vec2 uv)
{
	vec3 c = texture2D(tex, uv).rgb;
	return (1.0 - dot(c, vec3(1.0, 1.0 / 255.0, 1.0 / 65025.0))) * 100.0;
}
void main()
{
	vec2 uv = gl_TexCoord[0].st;
	float d = depthAt(depthpacked, uv);
	vec3 n = texture2D(normal, uv).rgb * 2.0 - 1.0;
	float occlusion = 0.0;
	for (int i = 0; i < 8; i++) {
		float a = float(i) * 0.785398;
		for (int j = 1; j <= 2; j++) {
			vec2 o = vec2(cos(a), sin(a)) * rad * float(j) / 2.0;
			float sd = depthAt(depthpacked, uv + o);
			vec3 sn = texture2D(normal, uv + o).rgb * 2.0 - 1.0;
			float closer = (d - sd) * depth_mult / 100.0;
			if (closer > s * 0.1 && closer < min_depthdist * 10.0 && distance(n, sn) > min_normaldist * 0.1)
				occlusion += 1.0;
		}
	}
	float ao = 1.0 - amount * occlusion / 16.0;
	gl_FragColor = vec4(ao, ao, ao, 1.0);
}

uniform sampler2D texture;
uniform float hsv_h, hsv_s, hsv_v;
vec3 rgb2hsv(vec3 c)
{
	vec4 K = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);
	vec4 p = c.g < c.b ? vec4(c.bg, K.wz) : vec4(c.gb, K.xy);
	vec4 q = c.r < p.x ? vec4(p.xyw, c.r) : vec4(c.r, p.yzx);
	float d = q.x - min(q.w, q.y);
	return vec3(abs(q.z + (q.w - q.y) / (6.0 * d + 1e-10)), d / (q.x + 1e-10), q.x);
}
vec3 hsv2rgb(vec3 c)
{
	vec3 p = abs(fract(c.xxx + vec3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0);
	return c.z * mix(vec3(1.0), clamp(p - 1.0, 0.0, 1.0), c.y);
}
void main()
{
	vec4 c = texture2D(texture, gl_TexCoord[0].st);
	vec3 hsv = rgb2hsv(c.rgb);
	hsv.x = fract(hsv.x + hsv_h);
	hsv.y = clamp(hsv.y * hsv_s, 0.0, 1.0);
	hsv.z = clamp(hsv.z + hsv_v, 0.0, 1.0);
	gl_FragColor = vec4(hsv2rgb(hsv), c.a);
}

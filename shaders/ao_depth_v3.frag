varying float dist;
void main()
{
	float v = clamp(1.0 - dist / 100.0, 0.0, 0.99999);
	vec3 enc = fract(v * vec3(1.0, 255.0, 65025.0));
	enc -= enc.yzz * vec3(1.0 / 255.0, 1.0 / 255.0, 0.0);
	gl_FragColor = vec4(enc, 1.0);
}

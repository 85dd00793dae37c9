uniform sampler2D t1;
uniform float r, g, b, a, xCenter, yCenter, xScale, yScale, radius, origPercent, newAddPercent;
uniform int samples;
void main()
{
	vec2 uv = gl_TexCoord[0].st;
	vec2 center = vec2(0.5 + xCenter * xScale, 0.5 + yCenter * yScale);
	vec4 sum = vec4(0.0);
	for (int i = 0; i < 64; i++) {
		if (i >= samples)
			break;
		float f = 1.0 - radius * float(i) / float(samples) * 0.5;
		sum += texture2D(t1, center + (uv - center) * f);
	}
	vec4 avg = sum / float(max(samples, 1));
	gl_FragColor = texture2D(t1, uv) * origPercent + avg * vec4(r, g, b, a) * newAddPercent;
}

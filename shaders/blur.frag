uniform sampler2D t1;
uniform sampler2D t2;
uniform float angle, amount, mix, addOut;
void main()
{
	vec2 uv = gl_TexCoord[0].st;
	vec2 dir = vec2(cos(angle), sin(angle)) * amount / 100.0;
	vec4 sum = vec4(0.0);
	for (int i = -8; i <= 8; i++)
		sum += texture2D(t1, uv + dir * float(i) / 8.0);
	vec4 blurred = sum / 17.0;
	gl_FragColor = texture2D(t2, uv) * (1.0 - mix) + blurred * mix + addOut;
}

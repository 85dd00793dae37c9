uniform sampler2D ssaoMap;
uniform sampler2D colorMap;
uniform float amount;
void main()
{
	vec2 uv = gl_TexCoord[0].st;
	float ao = texture2D(ssaoMap, uv).r;
	vec4 c = texture2D(colorMap, uv);
	gl_FragColor = vec4(c.rgb * (1.0 - amount * (1.0 - ao)), c.a);
}

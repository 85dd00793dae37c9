uniform sampler2D t1;
uniform sampler2D depthpacked;
uniform float beforeFadein, fadein, clear, fadeout, fogR, fogG, fogB;
float depthAt(sampler2D tex, vec2 uv)
{
	vec3 c = texture2D(tex, uv).rgb;
	return (1.0 - dot(c, vec3(1.0, 1.0 / 255.0, 1.0 / 65025.0))) * 100.0;
}
void main()
{
	vec2 uv = gl_TexCoord[0].st;
	float d = depthAt(depthpacked, uv);
	float fog = d < clear ? beforeFadein * (1.0 - clamp((d - fadein) / max(clear - fadein, 0.001), 0.0, 1.0)) : clamp((d - clear) / max(fadeout - clear, 0.001), 0.0, 1.0);
	vec4 c = texture2D(t1, uv);
	gl_FragColor = vec4(c.rgb + (vec3(fogR, fogG, fogB) - c.rgb) * fog, c.a);
}

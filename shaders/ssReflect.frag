uniform sampler2D depthpacked;
uniform sampler2D normalmap;
uniform sampler2D colormap;
uniform sampler2D reflectAmountTexture;
uniform sampler2D reflectionTexture;
uniform float amount, blur_range, randomDirection, mixOut;
uniform int reflectWholeScene;
float depthAt(sampler2D tex, vec2 uv)
{
	vec3 c = texture2D(tex, uv).rgb;
	return (1.0 - dot(c, vec3(1.0, 1.0 / 255.0, 1.0 / 65025.0))) * 100.0;
}
void main()
{
	vec2 uv = gl_TexCoord[0].st;
	vec4 c = texture2D(colormap, uv);
	vec3 n = texture2D(normalmap, uv).rgb * 2.0 - 1.0;
	float weight = amount * (reflectWholeScene == 1 ? 1.0 : texture2D(reflectAmountTexture, uv).r);
	vec2 dir = reflect(vec3(0.0, 0.0, -1.0), n).xy;
	vec2 jitter = randomDirection * vec2(fract(sin(dot(uv, vec2(12.9898, 78.233))) * 43758.5453) - 0.5);
	vec2 p = clamp(uv + (dir + jitter) * blur_range / 100.0, 0.0, 1.0);
	vec4 r = texture2D(reflectionTexture, p);
	if (depthAt(depthpacked, p) > depthAt(depthpacked, uv) + 0.01)
		r = c;
	gl_FragColor = vec4(c.rgb + (r.rgb - c.rgb) * clamp(weight, 0.0, 1.0) * mixOut, c.a);
}

uniform sampler2D rl_texture_id;

void main()
{
	gl_FragColor = texture2D(rl_texture_id, gl_TexCoord[0].st);
}

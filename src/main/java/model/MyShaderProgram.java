/*
 * Wraps a GLSL vertex and fragment shader pair. Source text is read from files into strings, and
 * the first bind(true) made while the editor tool (tool 1) is active compiles, links and validates
 * them into a program object. compile writes a status text into infoLog, optionally pushes it once
 * to a Swing text area, and re-scans both sources for uniform declarations. The GL handles and
 * flags are transient, so after Java deserialization they are 0/false and the program objects are
 * created again by the next compile. ReloadStrings clears isCompiled so that re-read files are
 * compiled at the next bind.
 */
package model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.media.opengl.GL2;
import javax.media.opengl.GLException;
import javax.swing.JTextArea;

import opengl.Renderer;

import variables.MyLine;
import variables.Uniform;

public class MyShaderProgram extends Resource
{	
	private static final long serialVersionUID = -5758964977933249901L;

	
	public boolean enabled;
	
	/**
	 * GL object names, where 0 means not created; being transient, they come back as 0 after
	 * deserialization.
	 */
	private transient int vertSH = 0; //ID of vert shader
	private transient int fragSH = 0; //ID of frag shader
	private transient int shaderprogram = 0; //ID of the shader
	/**
	 * Set only by compile, on its first run with tool 1. initShader never sets it, so compile
	 * creates fresh shader and program objects once even when initShader already made some.
	 */
	private transient boolean programIDDone = false;
	public int getProgramID(){ return shaderprogram; }
	/**
	 * Context GL cached from the Renderer; while it stays null, bind and compile make no GL calls.
	 */
	transient GL2 gl = null;
	
	//The integer that gives you the location of a uniform is not sequential nor contiguous. 
	//Like attribute and output locations, you cannot determine these values; you must query them from the implementation.

	private transient String infoLog = ""; 
	@Override
	public String toString( )
	{
		return getName( );
	}
	/**
	 * Uniforms parsed from the sources; each compile clears the list and refills it from the
	 * vertex text, then the fragment text.
	 */
	private ArrayList<Uniform> uniforms = new ArrayList<Uniform>(  );
	
	private String vertString;
	private String fragString;
	public String getVertFileName() {
		return vertFileName;
	}
	private String vertFileName = "";
	private String fragFileName = "";
	
	public void ResetToDefaultShader( )
	{
		vertFileName = "shaders/simple.vert";
		fragFileName = "shaders/simple.frag";
		vertString = loadShader( vertFileName );
		fragString = loadShader( fragFileName );
	}
	public transient boolean isCompiled = false;
	/**
	 * The list returned is the live field itself, so a caller that modifies it changes this
	 * program's uniforms.
	 */
	public ArrayList<Uniform> getUniforms() {

		for (Uniform u : uniforms) {
			Uniform copy = new Uniform();
			copy.line = new MyLine();
			copy.name = u.name;
			copy.setType(u.getType());
			
			
			
			
			
		}  
		return uniforms;
	}
	public void setUniforms(ArrayList<Uniform> uniforms) {
		this.uniforms = uniforms;
	}
	
	public String getInfoLog( )
	{
		return infoLog;
	}
	public void clearInfoLog( )
	{
		infoLog = "";
	}
	/**
	 * One-shot destination for the compile log: compile writes to it and then sets it to null, so
	 * setSendInfoLog must be called again before each compile whose log should be shown.
	 */
	JTextArea sendInfoLogTo = null;
	public void setSendInfoLog( JTextArea sendLogTo )
	{
		this.sendInfoLogTo  = sendLogTo;
	}
	/**
	 * Declaration scan: the source is split on ';' into statements, and a statement whose first
	 * space-separated word is 'uniform' yields one Uniform per comma-separated name after the
	 * type. Example: 'uniform vec3 a, b;' gives type 'vec3' and, after trimming ' a' and ' b',
	 * names 'a' and 'b'. Scanning stops at the first statement whose first word is 'void', so
	 * uniforms after that point are not collected.
	 */
	private void readUniforms( String source )
	{
		StringTokenizer mainSt = new StringTokenizer( source, ";" );
		while ( mainSt.hasMoreTokens( ) )
		{
			String line = mainSt.nextToken( );
			
			StringTokenizer st = new StringTokenizer( line );
			String first = st.nextToken( " " );
			if ( first.trim( ).equals( "void" ) ) return;
			if ( first.trim( ).equals( "uniform" ) )
			{
				String type = st.nextToken( " " );
				while ( st.hasMoreTokens( ) )
				{
					// Switching the delimiter to ',' returns the rest of the statement in
					// comma-separated pieces.
					String token = st.nextToken( "," );
					Uniform uni = new Uniform( );
					uni.setType( type.trim( ) );
					uni.name = token.trim( );
					uniforms.add( uni );
				}
				
			}
		}
	}
	/**
	 * Creates and attaches the program and shader objects when a context is available; with no
	 * context, or on GLException, both flags are cleared.
	 */
	private void initShader()
	{		
		gl = Renderer.getInstance().getGL2();
		if(gl==null){programIDDone = false; isCompiled= false; return;}

		try{
		shaderprogram = gl.glCreateProgram( );
		vertSH = gl.glCreateShader( GL2.GL_VERTEX_SHADER );
		fragSH = gl.glCreateShader( GL2.GL_FRAGMENT_SHADER );
		gl.glAttachShader( shaderprogram, vertSH );
		gl.glAttachShader( shaderprogram, fragSH );
		}catch (GLException e) {
			programIDDone = false; 
			isCompiled= false;
		}
		
	}
	/**
	 * Loads the default simple.vert and simple.frag sources; GL objects are created here only if
	 * the Renderer already has a context.
	 */
	public MyShaderProgram()  {
		
		initShader();
		vertString = loadShader("shaders/simple.vert");
		fragString = loadShader("shaders/simple.frag");


	}
	public MyShaderProgram(String vs, String fs)  {
		
		initShader();
		vertString = loadShader(vs);
		fragString = loadShader(fs);
		vertFileName = vs;
		fragFileName = fs;
		
		// Names the resource after the fragment file when no name is set, e.g.
		// 'shaders/water.frag' becomes 'water.frag'.
		if(getName()==null){
		File f = new File(fs);
		setName(f.getName());
		}
	}
	/**
	 * Re-reads both files and marks the program for recompilation at the next bind(true).
	 */
	public void ReloadStrings(){
		isCompiled = false;
		vertString = loadShader(vertFileName);
		fragString = loadShader(fragFileName);
	}
	/**
	 * Returns the file text with every line followed by '\n'; on a read error the stack trace is
	 * printed and the text read so far, possibly empty, is returned.
	 */
	private String loadShader( String name ) //Loads a shader file and returns the text inside
	{
		StringBuilder sb = new StringBuilder( );
		try
		{
			BufferedReader br = new BufferedReader( new FileReader( name ) );
			String line;
			while ( ( line = br.readLine( ) ) != null )
			{
				sb.append( line );
				sb.append( '\n' );
			}
			br.close( );
		}
		catch( Exception e )
		{
			e.printStackTrace( );
		}
		return sb.toString( );
	}
	public void bind( boolean use) //When we have the OpenGL context, we compile the shader if needed and turn it on. Call this inside glDraw()!
	{
		if(gl==null){gl = Renderer.getInstance().getGL2();}
		if(gl!=null)
		{
		
		// Compiles only when activating, when not yet compiled and when in tool 1. isCompiled
		// becomes true even if linking failed, so a broken shader is not recompiled every frame;
		// ReloadStrings clears the flag.
		if(use)if(isCompiled==false && Project.getInstance().tool==1)
		{
			compile( );
			isCompiled = true;

		}
		}

				
		if(gl==null)
		{
			return;
		}
		
		// glUseProgram(0) switches back to fixed-function rendering.
		if ( use )
			gl.glUseProgram( shaderprogram );
		else
			gl.glUseProgram( 0 );
		
	}
	
	
	public int compile( ) //Compile the vertex and fragment shader, report infoLog
	{
		
		// With no context in tool 1, a pending text area is given a failure message and released.
		if(gl==null&&Project.getInstance().tool==1)
		if(sendInfoLogTo!=null){
			sendInfoLogTo.setText("Shader compile not successful");
			sendInfoLogTo=null;
		}

		if(gl==null){gl = Renderer.getInstance().getGL2();}
		if(gl==null){return 0;}
		
		gl = Renderer.getInstance().getGL2();
		if(programIDDone==false && Project.getInstance().tool==1) 
		{
			programIDDone = true;
			gl = Renderer.getInstance().getGL2();
			vertSH = gl.glCreateShader( GL2.GL_VERTEX_SHADER );
			fragSH = gl.glCreateShader( GL2.GL_FRAGMENT_SHADER );

			shaderprogram = gl.glCreateProgram( );

			gl.glAttachShader( shaderprogram, vertSH );
			gl.glAttachShader( shaderprogram, fragSH );
		}

			
		clearInfoLog( );
		
		infoLog += "---------------------------------------\n";
		infoLog += "Compiling...\t";
		
		//-----------------------------------------
		//adding files texts
		infoLog += "\nVertex shader: "+ vertFileName;
		
		//Fetch the src String array
		gl.glShaderSource( vertSH, 1, new String[] { vertString }, new int[] { vertString.length( ) }, 0 );
		// Sources are passed with explicit lengths, so no terminator is needed; the per-shader
		// compile status is never read, only the link status below.
		gl.glCompileShader( vertSH );
				
		infoLog += "\n\nFragment shader: "+ fragFileName+"\n";
		gl.glShaderSource( fragSH, 1, new String[] { fragString }, new int[] { fragString.length( ) }, 0 );
		gl.glCompileShader( fragSH );
		
		infoLog += "Done!\n";
		//-----------------------------------------
		
		infoLog += "Linking...\t";
		
		// The validation result is not queried; only GL_LINK_STATUS decides which log text is
		// written.
		gl.glLinkProgram( shaderprogram );
		gl.glValidateProgram( shaderprogram );
				
	    IntBuffer intBuffer = IntBuffer.allocate( 1 );
	    
	    gl.glGetProgramiv( shaderprogram, GL2.GL_LINK_STATUS, intBuffer );
	    int val = intBuffer.get(0);
	    // A link status other than GL_TRUE means the link failed, so both shader logs are
	    // fetched; a successful link skips them.
	    if ( val != GL2.GL_TRUE )
	    {
				//problem
	    	
				gl.glGetShaderiv( vertSH, GL2.GL_INFO_LOG_LENGTH, intBuffer );
				int len = intBuffer.get( 0 );
				// GL_INFO_LOG_LENGTH counts the terminating null, so a value of 1 means an empty
				// log and only longer logs are copied.
				if ( len> 1 )
				{
					infoLog += "\n\nError occured in vertex shader:\n";
					IntBuffer charswritten = IntBuffer.allocate( 1 );
					ByteBuffer log = ByteBuffer.allocate( len );
					intBuffer = IntBuffer.allocate( len );
					gl.glGetShaderInfoLog( vertSH, len, charswritten, log );
					String errorText = "";
					// Bytes are cast to chars one by one and zero bytes are dropped, which keeps
					// ASCII log text intact.
					for ( byte b : log.array( ) )
					{
						if ( b != 0 )
							errorText += ( (char) b );
					}
					infoLog += errorText;
				}
			
				gl.glGetShaderiv( fragSH, GL2.GL_INFO_LOG_LENGTH, intBuffer );
				len = intBuffer.get( 0 );
				if ( len > 1 )
				{
					infoLog += "\n\nError occured in fragment shader:\n";
					IntBuffer charswritten = IntBuffer.allocate( 1 );
					ByteBuffer log = ByteBuffer.allocate( len );
					intBuffer = IntBuffer.allocate( len );
					gl.glGetShaderInfoLog( fragSH, len, charswritten, log );
					String errorText = "";
					for ( byte b : log.array( ) )
					{
						if ( b != 0 )
							errorText += ( (char) b );
					}
					infoLog += errorText;
				}
			}
	    else
	    {
	    	infoLog += "Done!\n";
	    	infoLog += "Shader is ready for use.\n\n";		
	    }
	    
	    
	    
	    // Uniforms are re-read after every compile, whether linking succeeded or not.
	    uniforms.clear( );
		readUniforms( vertString );
		readUniforms( fragString );
		
		if(Project.getInstance().tool==1)
		if(sendInfoLogTo!=null){
			sendInfoLogTo.setText(infoLog);
			sendInfoLogTo=null;
		}
		// Returns 1 whenever a context was present, even after a failed link; 0 only when no GL is
		// available.
		return 1;
	}
	
	
	
	@Override
	public void load()
	{

		// Keeps the last dot-separated part of the inherited filename, e.g. 'shaders/water.frag'
		// gives 'frag'; a name without dots yields the whole name.
		StringTokenizer st = new StringTokenizer( filename, "." );		
		String extension = "";
		while ( st.hasMoreTokens( ) )
		{
			 extension = st.nextToken( );
		}
		
		
		if ( extension.equals( "vert" ) )
		{
	
		}

	}
	
	

	public String getVertString() {
		return vertString;
	}
	/**
	 * A new source takes effect only at the next compile, and bind compiles only while isCompiled
	 * is false.
	 */
	public void setVertString(String vertString) {
		this.vertString = vertString;
	}
	public String getFragString() {
		return fragString;
	}
	public void setFragString(String fragString) {
		this.fragString = fragString;
	}
	
}

package timeline;

import javax.media.opengl.GL2;

import model.Project;

/**
 * Reaching this entity ends the process, but only while the Project tool is 0. It halts: it is
 * reached while drawing, when the AWT lock that the exit hooks need is held.
 */
public class TimeEntityEndAnim extends TimeEntity{


	@Override
	
	public void glDraw(GL2 gl) {
		if (Project.getInstance().tool==0)
			Runtime.getRuntime().halt(0);	
	}
	@Override
	public void glDraw(GL2 gl, float position) {
		if (Project.getInstance().tool==0)
			Runtime.getRuntime().halt(0);
	}

}

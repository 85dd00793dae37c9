/*
 * Models an editable curve of points in an editor space where y 250 means zero, sampled at a
 * position poz. getScaledValue picks an interpolation by type and maps the raw y through
 * scale*(y-250)/250. It can also wrap poz by playtimes or reduce the result to -1 or 0 for boolean
 * use. The Catmull-Rom neighbours depend on list order, so insertPoint re-sorts by x after each
 * add.
 */
package variables;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;

public class MyLine implements Variable, Serializable {

	private static final long serialVersionUID = 6830114505876817072L;
	public String group;
	public int type = 0;

	public float scale = 1;

	public float playtimes=1;
	
	public ArrayList<Point2D> points = new ArrayList<Point2D>();

	public String name = "";

	public boolean isTextureSelector = false;
	public boolean isBool=false;
	public String is_function_of = "";
	
	public MyLine(){
		init();
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	private void init(){
		Point2D p = new Point2D.Float(250, 250);
		points.add(p);
	}
	
	public MyLine(String name){
		this.name=name;
		init();
	}

	public MyLine(String name, float initialvalue,float scale) {
		this.name=name;
		Point2D p = new Point2D.Float(250, 250 - initialvalue*250/scale);
		this.scale=scale;
		points.add(p);
	}

	public MyLine(String name, double initialvalue) {
		this.name=name;
		Point2D p = null;
		if (Math.abs(initialvalue) <= 1) {
			p = new Point2D.Double(250, 250 - initialvalue * 250);
		} else {
			p = new Point2D.Double(250, 0);
			scale = (float) initialvalue;
		}
		points.add(p);
	}

	/**
	 * Bubble sort by x. After pass j the last j entries hold the largest x values, so each pass
	 * checks one fewer pair, and the loop stops after a pass with no swap.
	 */
	public void sort() {
		boolean swapped = true;
		int j = 0;
		Point2D tmp = new Point2D.Double(0, 0);
		while (swapped) {
			swapped = false;
			j++;
			for (int i = 0; i < points.size() - j; i++) {
				if (points.get(i).getX() > points.get(i + 1).getX()) {
					tmp = points.get(i);
					points.set(i, points.get(i + 1));
					points.set(i + 1, tmp);
					swapped = true;
				}
			}
		}
	}

	public void insertPoint(Point2D p) {
		points.add(p);
		sort();
	}

	/**
	 * Catmull-Rom segment between p1 and p2: t 0 gives p1, t 1 gives p2, and p0 and p3 shape the
	 * slopes.
	 */
	private double q(double t, double p0, double p1, double p2, double p3) {
		return 0.5 * ((2 * p1) + (p2 - p0) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3)
				* t * t + (3 * p1 - p0 - 3 * p2 + p3) * t * t * t);
	}

	/**
	 * Two or fewer points fall back to Lagrange. Otherwise minus is the last point at or before
	 * poz and plus is the first point after it, and missing outer neighbours are mirrored, as in
	 * p0 = 2*p1 - p2. Example: points (0,250), (100,350), (200,250), poz 50 and scale 1 give t 0.5
	 * and p0 150; q returns 312.5, so the result is 0.25.
	 */
	private double getCatmullValue(double poz) {

		if (points.size() <= 2) {
			return scale * (getValueLagrange((float) poz) - 250) / 250;
		}

		if (poz < points.get(0).getX()) {
			return scale * (points.get(0).getY() - 250) / 250;
		} else if (poz >= points.get(points.size() - 1).getX()) {
			return scale * (points.get(points.size() - 1).getY() - 250) / 250;
		}

		double val = 0;

		int minus = 0;
		int plus = points.size() - 1;

		for (int i = 0; i < points.size(); i++) {
			if (points.get(i).getX() <= poz
					&& points.get(i).getX() > points.get(minus).getX()) {
				minus = i;
			}
			if (points.get(i).getX() > poz
					&& points.get(i).getX() < points.get(plus).getX()) {
				plus = i;
			}
		}

		double mx = points.get(minus).getX();
		double px = points.get(plus).getX();

		double t = (poz - mx) / (px - mx);

		int minus1 = minus - 1;
		if (minus1 < 0)
			minus1 = 0;

		int plus1 = plus + 1;
		if (plus1 >= points.size())
			plus1 = points.size() - 1;

		double p0 = points.get(minus1).getY();
		double p1 = points.get(minus).getY();
		double p2 = points.get(plus).getY();
		double p3 = points.get(plus1).getY();

		if (minus == minus1)
			p0 = p1 - (p2 - p1);
		if (plus == plus1)
			p3 = p2 + (p2 - p1);

		val = q(t, p0, p1, p2, p3);
		val = scale * (val - 250) / 250;

		return val;
	}

	public float getScaledValue(float poz1) {

		float val = 0;
		
		float poz=poz1;
		// Wraps the position when playtimes is not 1: playtimes 2 at poz 300 samples 600 % 500 =
		// 100.
		if(playtimes!=1){
			poz=poz1*playtimes%500;
		}
		
		switch (type) {
		case 0:
			val = scale * (getValueLin(poz) - 250) / 250;
			break;
		case 1:
			val = scale * (getValueLagrange(poz) - 250) / 250;
			break;
		case 2:
			val = scale * (getValueCos(poz) - 250) / 250;
			break;
			case 3:
				val = scale * (getValueBin(poz) - 250) / 250;
				break;
			case 4:
				val =  (float) Math.floor(scale * (getValueBin(poz) - 250) / 250 + 0.5);
				break;
		case 5:
			val = (float) getCatmullValue(poz);
			break;
		default:
			return 0;
		}
		
		if(isBool){
			if(val<=-1)return -1;
			else return 0;
		}
		return val;
	}

	/**
	 * With points sorted by x, returns the y of the last point whose x is at or below poz, or the
	 * y of the first point when poz lies before all of them.
	 */
	public float getValueBin(float poz) {

		int minus = 0;

		for (int i = 0; i < points.size(); i++) {
			if (points.get(i).getX() <= poz
					&& points.get(i).getX() > points.get(minus).getX()) {
				minus = i;
			}
		}

		return (float) points.get(minus).getY();
	}

	/**
	 * Returns y value of given x
	 * 
	 * @param poz
	 *            - x value
	 */
	public float getValueLagrange(float poz) {

		float pnx = 0;
		float lkx;

		// Adds each y_k times the product over the other points of (poz - x_j)/(x_k - x_j); points
		// equal to pk are skipped.
		for (Point2D pk : points) {

			lkx = 1;
			for (Point2D p : points) {
				if (!p.equals(pk)) {
					lkx = lkx * (poz - (float) p.getX())
							/ (((float) pk.getX()) - ((float) p.getX()));
				}
			}
			pnx += ((float) pk.getY()) * lkx;

		}

		return pnx;
	}

	/**
	 * minL is the nearest point at or left of poz and minR the nearest at or right of it; the
	 * cosine ease runs from 0 to 1 across that gap. Example: (0,100) to (100,300) at poz 50 gives
	 * 200.
	 */
	public float getValueCos(float poz) {

		Point2D minL = points.get(0);
		Point2D minR = points.get(points.size() - 1);

		for (Point2D p : points) {
			float x = (float) p.getX();
			if (x <= poz && x > minL.getX()) {
				minL = p;
			}
			if (x >= poz && x < minR.getX()) {
				minR = p;
			}
		}
		if (minL.getY() == minR.getY())
			return (float) minL.getY();
		if (minL.getX() == minR.getX())
			return (float) minL.getY();

		float xx = (poz - (float) minL.getX())
				/ ((float) (minR.getX() - minL.getX()));
		float yy = (float) (minR.getY() - minL.getY());

		return (float) (minL.getY() + ((-Math.cos(xx * Math.PI) + 1.0) / 2.0)
				* yy);

	}

	/**
	 * Interpolates linearly between the last point at or before poz and the first at or after it.
	 * Example: (0,100) and (100,300) at poz 25 give 150.
	 */
	public float getValueLin(float poz) {

		 if(poz>=points.get(points.size()-1).getX()){
		  return (float)points.get(points.size()-1).getY();
		 }
		

		if(points==null){
			return 0;
		}
		
		if (points.size() == 0) {

			return 0;

		}

		if (points.size() == 1) {
			return (float) points.get(0).getY();
		}

		double f;
		double a;
		double b;

		int minus = 0;
		int plus = points.size() - 1;

		for (int i = 0; i < points.size(); i++) {
			if (points.get(i).getX() <= poz
					&& points.get(i).getX() > points.get(minus).getX()) {
				minus = i;
			}
			if (points.get(i).getX() >= poz
					&& points.get(i).getX() < points.get(plus).getX()) {
				plus = i;
			}

		}

		if (plus == minus) {
			return (float) points.get(plus).getY();
		}

		f = (poz - points.get(minus).getX())
				/ (points.get(plus).getX() - points.get(minus).getX());
		a = points.get(minus).getY();
		b = points.get(plus).getY();

		return (float) (a + f * (b - a));

	}

	/**
	 * Loops over a copy so that removing from points leaves the outer loop intact, and breaks
	 * right after each removal. Of each group of points equal in both x and y, one remains.
	 */
	public void removeUnneeded() {
		for (Point2D p2 : new ArrayList<Point2D>(points)) {
			for (Point2D p1 : points) {
				if (p1 != p2) {
					if (p1.getX() == p2.getX()) {
						if (p1.getY() == p2.getY()) {
							points.remove(p2);
							break;
						}
					}
				}
			}
		}
	}
	
	public String toString(){
		
		return name;
		
	}


	@Override
	public String getGroup() {
		return group;
	}
}

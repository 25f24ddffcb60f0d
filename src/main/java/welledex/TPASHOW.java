package welledex;

import java.io.IOException;

public class TPASHOW {
static PacketReader pr;


	/**
	 * This matrix is the transpose of the usual active rotation for a scalar-first quaternion, so
	 * it turns the frame rather than the vector; a non-unit q also scales the result by its
	 * squared norm.
	 */
	static void QVROT(double v[],double q[])
	{
	// rotate vector v in place by quaternion q,
	// q[0] is the scalar part, q[1..3] the vector part

	double qw,qx,qy,qz;
	double x2,y2,z2,w2,x1,y1,z1;
	
		qw = q[0];
		qx = q[1];
		qy = q[2];
		qz = q[3];

		w2 = qw*qw;
		x2 = qx*qx;
		y2 = qy*qy;
		z2 = qz*qz;
		x1 = v[0];
		y1 = v[1];
		z1 = v[2];

		double xr,yr,zr;
		 xr = (w2+x2-y2-z2)*x1 + 2*(qx*qy+qz*qw)*y1 + 2*(qx*qz-qy*qw)*z1;
		 yr = 2*(qx*qy-qz*qw)*x1 + (w2-x2+y2-z2)*y1 + 2*(qx*qw+qy*qz)*z1;
		 zr = 2*(qx*qz+qy*qw)*x1 + 2*(qy*qz-qx*qw)*y1 + (w2-x2-y2+z2)*z1;

		v[0] = xr;
		v[1] = yr;
		v[2] = zr;
		}

	/**
	 * The conjugate undoes QVROT for a unit quaternion; the copy leaves q unchanged.
	 */
	static void IQVROT(double vector[],double q[])
		{
		double qc[] = new double[4];

		// given a vector, and a quaternion that rotated the vector
		// this function returns the vector before rotation.

		// use a copy of the quaternion with the qx,qy,qz components
		// negated and do the rotation as normal

		qc[0] = q[0];
		qc[1] = -q[1];
		qc[2] = -q[2];
		qc[3] = -q[3];

		QVROT(vector,qc);
		}
	
/**
 * True if any position, velocity or quaternion field is exactly zero.
 */
static public boolean test(tpa t) {
	if(t.xPos == 0.) return(true);
	if(t.yPos == 0.) return(true);
	if(t.zPos == 0.) return(true);
	if(t.xV == 0.) return(true);
	if(t.yV == 0.) return(true);
	if(t.zV == 0.) return(true);
	if(t.Q1 == 0.) return(true);
	if(t.Q2 == 0.) return(true);
	if(t.Q3 == 0.) return(true);
	if(t.Q4 == 0.) return(true);
	return(false);	
	}	
	static double GST(int year,int day,int hour,int minute,int second,int millis)
	{
	double t,dd,gmst;

		double piconv = Math.PI/180.;

		// time of day as a fraction of a day; 12:00 gives 0.5, adding 180 degrees below.
		dd = (((hour*60. + minute)*60. + second)*1000. + millis)/86400000.;

		double dayno;

		// Integer arithmetic: for 2004 day 176, 104*365 + 103/4 + 176 = 37960 + 25 + 176 = 38161.
		year -= 1900;
		// days since January 0, 1900
		dayno = year*365. + ((year -1)/4 + day);
		// julian centuries since January 0, 1900
		t = dayno/36525.;
		// GMST in degrees
		dayno = 279.690983 + (0.9856474454* dayno)
			+ (360. * dd) + 180;
		while(dayno <  0.) dayno += 360. ;
		while(dayno >  360.) dayno -= 360 ;

		// GST in radians
		gmst = dayno;
		gmst *= piconv;
		return(gmst);
		}
	/**
	 * Rotates x,y in place by -theta, leaving z alone; theta of pi/2 turns (1,0) into (0,-1).
	 */
	static void ROTXY(double v[],double theta)
	{
	double c,s;
	double x,y;

		x = v[0];
		y = v[1];

		s = Math.sin(theta);
		c = Math.cos(theta);
		v[0] = x*c + y*s;
		v[1] = y*c - x*s; 
	}
	
	static double sq(double x) {
		return(x*x);
	}

	/**
	 * main
	 */
	public static void main(String[] args) {
	tpa t = new tpa();
	textFileW out = new textFileW();
	double v[] = new double[3];
	double q[] = new double[4];
	double theta = 0;
	String fname = "2004176125450_tainan_TFI1.lz705";
	if(args.length == 1) fname = args[0];

	out.open("TPA.TXT");
	
    try{
		pr = new PacketReader(fname);
	} catch(java.io.IOException e) {
		System.out.println("can't open LZ file -- "+fname);
		System.exit(1);
	}
    out.putln("TPA packets from "+fname);
    while (true) {
		try {
			if(pr.readPacket()) {
			if(pr.ApID == 0x705) {
				// data_array starts after the 6-byte header, so offset 10 skips the second header.
				t.decode(pr.data_array,10);
				out.putln(t.t.display());
				theta = GST(t.t.year,t.t.day_of_year,t.t.hour,
					t.t.minute,t.t.second,t.t.millisecond);
				out.putln(" XPOS="+(t.xPos/1000)+" YPOS="+(t.yPos/1000)+" ZPOS="+(t.zPos/1000));
				out.putln(" XV="+(t.xV/1000)+" YV="+(t.yV/1000)+" ZV="+(t.zV/1000));
				out.putln(" Q1="+t.Q1+" Q2="+t.Q2+" Q3="+t.Q3+" Q4="+t.Q4);
				v[0] = t.xPos/1000.;
				v[1] = t.yPos/1000.;
				v[2] = t.zPos/1000.;
				q[0] = t.Q1;
				q[1] = t.Q2;
				q[2] = t.Q3;
				q[3] = t.Q4;

				// rotate about Z by the sidereal angle of this packet's time
				ROTXY(v,-theta);
				out.putln("Rotated X="+v[0]+" Y="+v[1]+" Z="+v[2]);
				}
			
			}
			else break;
		}
		catch(java.io.IOException e) {
				System.out.println("IOException - "+e.getMessage());
				// An IOException ends the program with exit status 0.
				System.exit(0);
				}
			
	}
	out.close();
	System.out.println("wrote TPA.txt");  
    }
}

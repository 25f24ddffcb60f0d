/*
 * Round-trips a fixed timestamp through its millisecond count. It prints the original, then a
 * fresh default instance, then the instance rebuilt by setms, which should match the first line.
 */
package welledex;

public class tt
{
	public static void main(String [] args)
	{
		isual_time t = new isual_time();

		t.year = 2004;
		t.day_of_year = 300;
		t.hour = 2;
		t.minute = 59;
		t.second = 6;
		t.millisecond = 908;

		System.out.println(t.display());

		double x = t.dt();


		isual_time tt = new isual_time();
		// A new instance prints its defaults, "2002 001/00:00:00.000".
		System.out.println(tt.display());

		tt.setms(x);
		System.out.println(tt.display());



		}
}

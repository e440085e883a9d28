import java.io.IOException;
import java.io.InputStream;

/**
 * The assets: the courses read from /courses.bin (a course count, then per course a point count
 * and the height of each point in quarter metres), and the restart message.
 */
public class Assets {
	public byte[][]	courses;

	public Assets() {
		InputStream in = Micro.openResource("/courses.bin");
		// Counts are single bytes, and each point's height takes one byte too.
		courses = new byte[Micro.readByte(in)][];
		for (int k = 0; k < courses.length; k++) {
			courses[k] = new byte[Micro.readByte(in)];
			for (int p = 0; p < courses[k].length; p++) {
				courses[k][p] = Micro.readByte(in);
			}
		}
		try {
			in.close();
		} catch (IOException e) {
		}
	}

	/** The course (from 0) and the last recorded time in centiseconds, -1 for none. */
	public String restartMessage(int course, int time) {
		// Time 1234 gives "12.34" and time 5 gives "0.05"; the cents always show two digits.
		return "Course " + (course + 1)
				+ (time < 0 ? "" : ", last " + time / 100 + "." + time / 10 % 10 + time % 10);
	}
}

/*
 * Opens a named resource from the class path root.
 */
import java.io.InputStream;

public final class ResourceLoader {
	public static InputStream openStream(String name) {
		return ResourceLoader.class.getResourceAsStream("/" + name);
	}
}

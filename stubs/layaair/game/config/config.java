// Stand-in for the LayaAir engine's settings (outside code, not served by any registry): reads the
// ini it is given.
package layaair.game.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class config {

	private static config sInstance;

	public boolean m_bCheckNetwork = true;

	private final Properties mProperties = new Properties();

	public static config GetInstance() {
		if (sInstance == null) {
			sInstance = new config();
		}
		return sInstance;
	}

	public void init(InputStream in) {
		try {
			mProperties.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getProperty(String key, String defaultValue) {
		return mProperties.getProperty(key, defaultValue).trim();
	}
}

/*
 * Opens a classpath resource, resolved relative to this class's package unless the name starts
 * with a slash, and returns it buffered.
 */
package app.text.lookup;

import java.io.BufferedInputStream;
import java.io.InputStream;

class ResourceStreams {
    static BufferedInputStream openResource(String resourceName) {
        InputStream rawStream = ResourceStreams.class.getResourceAsStream(resourceName);
        return new BufferedInputStream(rawStream);
    }
}

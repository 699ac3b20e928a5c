// Stand-in for React Native's native bridge: Arguments builds JavaOnlyMap instead of the JNI-backed
// WritableNativeMap, whose native library doesn't run on the JVM. Applied with
// @Config(shadows = ShadowArguments.class, instrumentedPackages = "com.facebook.react.bridge").
package stubs.reactnative;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Only createMap is replaced; Arguments.createArray still builds a WritableNativeArray.
 */
@Implements(value = Arguments.class, isInAndroidSdk = false)
public class ShadowArguments {

  @Implementation
  protected static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}

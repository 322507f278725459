/*
 * Checks that Device equality and hash code depend on provider and id only: a differing second
 * token, here s1 against null, changes nothing, while a different provider or id does.
 */
package telnolor.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class DeviceTest {

	@Test
	void equalsByProviderAndIdOnly() {
		assertEquals(new Device("apns", "t1", "s1"), new Device("apns", "t1", null));
		assertEquals(new Device("apns", "t1", "s1").hashCode(), new Device("apns", "t1", null).hashCode());
		assertNotEquals(new Device("apns", "t1", null), new Device("fcm", "t1", null));
		assertNotEquals(new Device("apns", "t1", null), new Device("apns", "t2", null));
	}
}

// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: the init result type of
// IU8SDKListener.onInitResult.
package com.u8.sdk;

public class InitResult {
}

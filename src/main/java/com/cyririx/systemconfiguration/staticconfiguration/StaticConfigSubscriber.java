/*
 * Marks listeners that StaticConfigService notifies when a cached Vault secret path changes.
 */
package com.cyririx.systemconfiguration.staticconfiguration;

import java.beans.PropertyChangeListener;

public interface StaticConfigSubscriber extends PropertyChangeListener {
}

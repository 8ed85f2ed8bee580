/*
 * Lets a component hand out its BillingManager to callers that depend only on this interface.
 */
package com.obsavan.smartbibleNiv.model;

import com.obsavan.smartbibleNiv.BillingManager;

public interface BillingManagerProvider {
    BillingManager getBillingManager();
}

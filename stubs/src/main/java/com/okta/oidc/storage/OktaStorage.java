// Stand-in for Okta OIDC's OktaStorage: where the client keeps its values.
package com.okta.oidc.storage;

public interface OktaStorage {
}

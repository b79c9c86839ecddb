// Stand-in for io.realm.Case (Realm Java): case sensitivity of string conditions.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}

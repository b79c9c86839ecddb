/*
 * A function object that returns Realm's default instance each time it is invoked.
 */
package me.jalnerel.jalnerel.activities.pairing

import io.realm.Realm

object DefaultRealmProvider: () -> Realm {
    override fun invoke(): Realm {
        return Realm.getDefaultInstance()
    }
}

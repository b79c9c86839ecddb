package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm

/**
 * Factory for retrieving the realm instance from within the service context.
 */
object RealmFactory : () -> Realm {
    /**
     * Each call returns a Realm instance that the caller must close.
     */
    override fun invoke(): Realm {
        return Realm.getDefaultInstance()
    }
}

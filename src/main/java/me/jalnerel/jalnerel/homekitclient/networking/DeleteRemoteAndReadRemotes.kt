/*
 * Deletes the stored remote first, then rereads the remotes from the accessory through the
 * service's write controller.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.models.dao.RemoteDAO

suspend fun deleteRemoteAndReadRemotes(accessoryId: String, remoteUuid: String,
                               service: HubConnectionService) {
    RemoteDAO.deleteRemote(remoteUuid, accessoryId)
    //read remotes after deleting one of them
    (service.writeController).readRemotesFromAccessory(accessoryId)
}

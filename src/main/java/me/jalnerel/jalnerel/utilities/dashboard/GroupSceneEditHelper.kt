/*
 * Holds a TAG string and three key constants in a companion object.
 */
package me.jalnerel.jalnerel.utilities.dashboard

class GroupSceneEditHelper {
    companion object {
        const val TAG = "GroupSceneEdit"
        const val ACTIONSET_NAME = "ACTIONSET_NAME"
        /**
         * The value is camel case, unlike the other values here.
         */
        const val NEW_GROUP_SCENE_NAME = "newGroupSceneName"
        /**
         * The value drops the _TAG suffix that the constant's name carries.
         */
        const val COMING_FROM_CREATE_TAG = "COMING_FROM_CREATE"
    }
}

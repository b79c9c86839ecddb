/*
 * Abstract Room database type whose only member returns an AccessTokenDao.
 */
package me.jalnerel.jalnerel.roomdatabase

import androidx.room.RoomDatabase
import me.jalnerel.jalnerel.roomdatabase.roomdao.AccessTokenDao

abstract class AppDatabase : RoomDatabase() {
    abstract fun accessTokenDao(): AccessTokenDao

}

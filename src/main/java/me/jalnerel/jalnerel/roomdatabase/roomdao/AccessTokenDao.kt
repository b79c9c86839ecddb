/*
 * Empty DAO interface, returned by the database's abstract accessTokenDao accessor.
 */
package me.jalnerel.jalnerel.roomdatabase.roomdao

interface AccessTokenDao {
}

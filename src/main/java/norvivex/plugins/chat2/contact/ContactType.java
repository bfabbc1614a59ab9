/*
 * Kind of chat party; together with the id it tells contacts apart.
 */
package norvivex.plugins.chat2.contact;

/**
 * What a chat contact stands for.
 */
public enum ContactType {
    USER,
    CHANNEL
}

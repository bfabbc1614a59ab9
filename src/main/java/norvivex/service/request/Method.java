/*
 * The four HTTP verbs a Request can be built with.
 */
package norvivex.service.request;

/**
 * HTTP methods of the REST requests.
 */
public enum Method {
    GET, POST, PUT, DELETE
}

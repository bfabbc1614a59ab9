package norvivex.plugins.call_queue.entry;

import norvivex.plugins.call_queue.entry.request.MetaKeyValue;

/**
 * Выбор корневого канала для запроса: для запросов LIOGW — родительский канал
 * из запроса либо корень Tetra или SIP по технологии, иначе корень диспетчеров.
 */
public final class DynamicCallRootRule {

    /** Технология запроса для Tetra. */
    public static final String TT_TETRA = "TT_TETRA";

    /** Технология для аналогового радио. */
    public static final String TT_ANALOG_RADIO = "TT_ANALOG_RADIO";

    private DynamicCallRootRule() {
    }

    /**
     * Выбор корня.
     *
     * @param meta                  мета запроса диспетчера
     * @param requestParentChannelId родительский канал в запросе, если задан
     * @param tetraRootId           корень ветки Tetra (или {@code null}, если ветки нет)
     * @param sipRootId             корень ветки SIP (или {@code null})
     * @param dispatcherRootId      корень «по умолчанию» (ветка диспетчеров)
     */
    public static int rootChannelId(
            MetaKeyValue[] meta,
            Integer requestParentChannelId,
            Integer tetraRootId,
            Integer sipRootId,
            int dispatcherRootId
    ) {
        // A request that is not LIOGW always gets the dispatcher root, whatever the other
        // arguments are.
        if (!CallQueueSourceRule.isLiogwRequest(meta)) {
            return dispatcherRootId;
        }
        // A positive parent id from the request wins over technology. Null, zero or negative means
        // it was not given.
        if (requestParentChannelId != null && requestParentChannelId > 0) {
            return requestParentChannelId;
        }
        // Tetra is checked before analog radio, so meta with both technologies gets the Tetra
        // root. A missing branch root falls through to the next rule.
        if (tetraRootId != null && CallQueueSourceRule.hasTechnology(meta, TT_TETRA)) {
            return tetraRootId;
        }
        if (sipRootId != null && CallQueueSourceRule.hasTechnology(meta, TT_ANALOG_RADIO)) {
            return sipRootId;
        }
        return dispatcherRootId;
    }

}

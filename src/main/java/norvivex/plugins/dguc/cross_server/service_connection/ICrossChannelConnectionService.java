/*
 * Declares the callback-based operations on cross-server connections: listing, adding, updating
 * and deleting, with results delivered to success or failure callbacks rather than returned, plus
 * lookups of a channel's cross-connection name and linked channel ids.
 */
package norvivex.plugins.dguc.cross_server.service_connection;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import norvivex.model.Channel;

public interface ICrossChannelConnectionService {

    void csGetAll(BiConsumer<Integer, List<CSConnectionDto>> successCallback, Consumer<String> failureCallback);

    void csAdd(CSConnectionDto trunkDto, Consumer<CSConnectionDto> successCallback, Consumer<String> failureCallback);

    void csUpdate(CSConnectionDto trunkDto, Consumer<CSConnectionDto> successCallback, Consumer<String> failureCallback);

    void csDelete(Integer tiDeleteId, Runnable successCallback, Consumer<String> failureCallback);


    String getCrossConnectionNameByChannel(Channel channel);

    List<Integer> getUnitedChannelIdsByChannel(Channel channel);
}

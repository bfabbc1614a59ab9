/*
 * Mutable bean for one favourite-PTT tile, whose type decides which other fields
 * FavoritePttViewController reads. STATIC uses channelId; DYNAMIC, PTV and MPTV use userIdsToAdd,
 * userAlias and timeout; SIP_CALL and TETRA_CALL use sipResource; LXR_CALL uses lxrGate and
 * lxrResource; CHANNEL_LISTEN uses listenChannels. Tiles form pages: the controller shows a tile
 * when its parentTileIndex, with null counted as 0, equals the id of the open INNER_PAGE tile, or
 * 0 for the first page.
 */
package norvivex.plugins.favorite_ptt;

import java.util.ArrayList;
import java.util.List;

import norvivex.plugins.sip_bridge.model.AddressingMode;

/**
 * One favourite-PTT tile. Stored as JSON through Gson (FavoritePttSettings), so the field names are
 * the stored names.
 */
public class FavoritePtt {

    /**
     * Gson stores enum constants by name, so renaming a constant makes stored tiles of that type
     * unreadable.
     */
    public enum Type {
        STATIC, DYNAMIC, PTV, MPTV, SIP_CALL, TETRA_CALL, LXR_CALL, CHANNEL_LISTEN, USER_MONITORING, INNER_PAGE, EMERGENCY
    }

    /**
     * 0 for a tile that has not been stored yet.
     */
    private int id;
    private String name;
    private String color;
    /**
     * Sort key inside a page; the controller shows tiles in ascending order.
     */
    private int order;
    /**
     * Defaults to STATIC, so the blank tile the add button creates starts as a channel tile.
     */
    private Type type = Type.STATIC;
    private int channelId;
    /**
     * The lists start empty, so a new tile never has null lists; Gson keeps these defaults when a
     * stored tile lacks the key, because the class has a no-argument constructor.
     */
    private List<Integer> userIdsToAdd = new ArrayList<>();
    private List<Integer> listenChannels = new ArrayList<>();
    /**
     * "BY_ALIAS:alias", "BY_WORKGROUP:workgroup" or empty for user ids.
     */
    private String userAlias;
    private String sipResource;
    private AddressingMode addressingMode;
    /**
     * LXR gate names joined with ",".
     */
    private String lxrGate;
    private String lxrResource;
    /**
     * Milliseconds.
     */
    private int timeout;
    /**
     * The ids that StatusMessagePanel selects for the tile.
     */
    private List<Integer> statusMessageIds = new ArrayList<>();
    /**
     * Index of the page that holds the tile.
     */
    private Integer parentTileIndex;
    /**
     * For a new tile's editor the controller builds this path as the open page's chain plus "/"
     * and its id, e.g. "/3/8" for page 8 inside page 3, and "" on the first page.
     */
    private String chain;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    /**
     * Returns the live list, so changes made through it change the tile; resolveUsers copies it
     * before adding ids.
     */
    public List<Integer> getUserIdsToAdd() {
        return userIdsToAdd;
    }

    public void setUserIdsToAdd(List<Integer> userIdsToAdd) {
        this.userIdsToAdd = userIdsToAdd;
    }

    public List<Integer> getListenChannels() {
        return listenChannels;
    }

    public void setListenChannels(List<Integer> listenChannels) {
        this.listenChannels = listenChannels;
    }

    public String getUserAlias() {
        return userAlias;
    }

    public void setUserAlias(String userAlias) {
        this.userAlias = userAlias;
    }

    public String getSipResource() {
        return sipResource;
    }

    public void setSipResource(String sipResource) {
        this.sipResource = sipResource;
    }

    public AddressingMode getAddressingMode() {
        return addressingMode;
    }

    public void setAddressingMode(AddressingMode addressingMode) {
        this.addressingMode = addressingMode;
    }

    public String getLxrGate() {
        return lxrGate;
    }

    public void setLxrGate(String lxrGate) {
        this.lxrGate = lxrGate;
    }

    public String getLxrResource() {
        return lxrResource;
    }

    public void setLxrResource(String lxrResource) {
        this.lxrResource = lxrResource;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public List<Integer> getStatusMessageIds() {
        return statusMessageIds;
    }

    public void setStatusMessageIds(List<Integer> statusMessageIds) {
        this.statusMessageIds = statusMessageIds;
    }

    public Integer getParentTileIndex() {
        return parentTileIndex;
    }

    public String getChain() {
        return chain;
    }

    public void setParentTileIndex(Integer parentTileIndex) {
        this.parentTileIndex = parentTileIndex;
    }

    public void setChain(String chain) {
        this.chain = chain;
    }
}

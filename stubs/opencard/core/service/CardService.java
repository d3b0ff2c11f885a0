/* Stand-in for the OpenCard Framework, which no registry serves: only the members that this server calls. */
package opencard.core.service;

/**
 * Base of the card services. The channel is allocated without waiting, so a
 * service that never releases it does not block the next one.
 */
public abstract class CardService {
    private CardServiceScheduler scheduler;
    private SmartCard card;
    private CardChannel channel;

    protected void initialize(CardServiceScheduler scheduler, SmartCard card, boolean blocking)
            throws CardServiceException {
        this.scheduler = scheduler;
        this.card = card;
    }

    protected void allocateCardChannel() {
        channel = scheduler.getChannel();
    }

    protected void releaseCardChannel() {
        channel = null;
    }

    protected CardChannel getCardChannel() {
        return channel;
    }

    public SmartCard getCard() {
        return card;
    }
}

package ru.pelraro.mrgservice.advertising;

import android.content.Context;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.advertising.history.AdvertHistoryManager;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingClickAction;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingCompleteRequest;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * <pre>
 * Отправляет события жизни рекламной кампании:
 * отображение, клик и ошибку загрузки контента.
 *
 * События отображения и клика отправляются
 * не более одного раза на экземпляр.
 * </pre>
 */
public class MRGSAdvertisingLifeCycle {

    private final MRGSAdvertisingCampaign campaign;

    /**
     * @param campaign рекламная кампания
     * @param showSourcePayload данные, передаваемые с событием отображения
     */
    public MRGSAdvertisingLifeCycle(MRGSAdvertisingCampaign campaign, Optional<String> showSourcePayload) {
        this.campaign = campaign;
        this.showSourcePayload = showSourcePayload;
    }

    /**
     * Событие отображения уже отправлено
     */
    private boolean showEventAlreadySent;
    private Optional<String> showSourcePayload;

    /**
     * Событие клика уже отправлено
     */
    private boolean clickEventAlreadySent;

    /**
     * Creates request and Sends show campaign event to server.
     * Then save campaign to history
     */
    public void sendShowCampaignInSliderEvent(String rollerId) {
        MRGSLog.d("MRGSAdvertisingSliderController sendCampaignShowAction " + rollerId);
        AdvertisingCompleteRequest request = AdvertisingCompleteRequest.createRequest(
                campaign.getId(),
                Optional.of(rollerId));
        MRGSTransferManager.addToSendingBuffer(request);

        AdvertHistoryManager.getInstance().saveCampaign(campaign);
    }

    /**
     * Отправляет событие клика на рекламу.
     */
    public void sendAdvertisingClicked(Context context) {
        if (!clickEventAlreadySent) {
            clickEventAlreadySent = true;
            MRGSLog.vp("MRGSAdvertisingLifeCycle advertisingClicked id: " + campaign.getId());
            AdvertisingClickAction advertisingClickRequest = AdvertisingClickAction.createRequest(campaign.getId(),
                    MRGSAdvertisingUtils.getUserAgent(context).orElse(""));
            MRGSTransferManager.addToSendingBuffer(advertisingClickRequest);
        } else {
            MRGSLog.vp("MRGSAdvertisingLifeCycle advertisingClicked already sent id: " + campaign.getId());
        }
    }


    /**
     * Отправляет событие отображения рекламы.
     */
    public void sendShowCampaignEvent() {
        if (!showEventAlreadySent) {
            showEventAlreadySent = true;
            MRGSLog.vp("MRGSAdvertisingLifeCycle sendShowCampaignEvent id: " + campaign.getId());
            AdvertisingCompleteRequest request = AdvertisingCompleteRequest.createRequest(campaign.getId(),
                    Optional.empty(),
                    false,
                    showSourcePayload.orElse(""));
            MRGSTransferManager.addToSendingBuffer(request);

            // Запоминаем, что показали кампанию
            AdvertHistoryManager.getInstance().saveCampaign(campaign);
        } else {
            MRGSLog.vp("MRGSAdvertisingLifeCycle sendShowCampaignEvent already sent id: " + campaign.getId());
        }
    }

    /**
     * Отправляет событие что не смогли загрузить кампанию.
     */
    public void sendCampaignFailed(String reason) {
        MRGSLog.error("MRGSAdvertising campaign not loaded: " + campaign.getId() + " " + reason);
        AdvertisingMetrics.contentLoadingError(campaign.getId());
    }
}

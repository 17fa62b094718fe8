/*
 * Removes each campaign that uses a given AdImage. It scans the current CampaignSet for matching
 * keys. Under the manager's lock it builds and saves a new set without those campaigns or their
 * index entries, then snapshots the observers. Observers are notified outside the lock, and each
 * removed campaign's cached response file is deleted last.
 */
package ads.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ads.campaign.AdImage;
import ads.campaign.Campaign;
import ads.campaign.CampaignKey;
import ads.core.CampaignData;
import ads.data.CampaignSet;
import ads.data.CampaignSetManager;
import ads.data.CampaignSetObserver;
import ads.version.CampaignVersion;

/**
 * 画像が消されたときに、この画像に関連するキャンペーンの参照を CampaignSet から消し去って、同時にそのキャンペーンのデータ
 * をファイルから消し去る役割を果たす。
 */
public final class CampaignStore {
    public final CampaignSource store;

    public CampaignStore(CampaignSource store) {
        this.store = store;
    }

    public final void removeCampaign(AdImage image) {
        // Keys come from a set read before the lock is taken; the locked step checks them against
        // the manager's set at that moment, so only campaigns still present are removed.
        final CampaignSet cs = store.campaignSetManager.getCampaignSet();
        final ArrayList<CampaignKey> campaignKeys = new ArrayList<CampaignKey>();
        // 指定の画像を含むキャンペーンを洗い出す
        for (Campaign c : (List<Campaign>) cs.data.campaigns) {
            for (AdImage curItem : (List<AdImage>) c.images) {
                if (curItem.equals(image)) {
                    campaignKeys.add(c.key);
                    // Stopping at the first match lists a campaign once even if it holds the image
                    // several times.
                    break;
                }
            }
        }
        // CampaignSet を更新
        ArrayList<Campaign> toRemove = new ArrayList<Campaign>();
        final CampaignSetManager manager = store.campaignSetManager;
        CampaignSet oldSet;
        CampaignVersion newCampaignVersion;
        CampaignSet newSet;
        ArrayList<CampaignSetObserver> observers;
        synchronized (manager.lock) {
            oldSet = manager.campaignSet;
            // Copies of the list and index are edited, so the old set's data is left unchanged.
            ArrayList<Campaign> newCampaigns = new ArrayList<Campaign>(oldSet.data.campaigns);
            Map index = new HashMap(oldSet.data.index);

            toRemove.clear();
            for (Campaign c : newCampaigns) {
                if (campaignKeys.contains(c.key)) {
                    // 実際にそういう Campaign があった場合
                    toRemove.add(c);
                }
            }
            newCampaigns.removeAll(toRemove);
            // Every collected key is dropped from the index, even one whose campaign is no longer
            // in the list.
            for (CampaignKey campaignKey : campaignKeys) {
                index.remove(campaignKey);
            }

            CampaignData newData =
                    new CampaignData(
                            newCampaigns,
                            index,
                            oldSet.data.extras);
            // The version carries over unchanged; only the timestamp is new.
            newCampaignVersion = oldSet.version;
            final long ts = System.currentTimeMillis();
            newSet = new CampaignSet(newData, newCampaignVersion, ts);
            // CampaignSet の更新をかける
            manager.campaignSet = newSet;
            manager.storage.save(newSet);
            observers = manager.observers.snapshot();
        }
        // Observers are told only when at least one campaign was removed and the set has a
        // version; the save above happens either way.
        if (!toRemove.isEmpty() && newCampaignVersion != null) {
            for (CampaignSetObserver observer : observers) {
                observer.onCampaignSetUpdated(newSet);
            }
        }
        // ファイルからキャンペーンデータを削除する
        for (Campaign c : toRemove) {
            ((FileCache) store.fileStore).deleteFile(c.id + ".response.json");
        }
    }
}

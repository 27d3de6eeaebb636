/*
 * Caches Open Graph data for pages in greenDAO rows, keyed by a Base64 form of the page URL. Reads
 * go through the readable session and writes through the writable one. The batch path loads the
 * rows whose keys are already stored, overwrites their fields and updates them. It then inserts
 * rows for the remaining keys. Both save paths build new entities through createWithDto, which
 * copies the DTO with applyDto.
 */
package jp.ixsavel.reset.model.entities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ixsavel.dao.NGGOpenGraph;
import jp.ixsavel.dao.NGGOpenGraphDao;
import jp.ixsavel.reset.model.entities.cache.dto.OGDto;
import jp.ixsavel.reset.provider.database.DatabaseManager;

public class NGGOpenGraphHandle {

    /**
     * Source of the readable and writable DAO sessions; every method in this class goes through
     * it.
     */
    private DatabaseManager mDatabaseManager;

    public NGGOpenGraphHandle(@NonNull DatabaseManager mDatabaseManager) {
        this.mDatabaseManager = mDatabaseManager;
    }

    @Nullable
    public NGGOpenGraph fecthOpenGraph(@NonNull String urlBase64) {
        // Matches the single key with an IN condition. unique() returns null when no row matches,
        // and greenDAO throws if more than one row matches.
        return mDatabaseManager.getDaoSessionReadable().getNGGOpenGraphDao()
                .queryBuilder().where(NGGOpenGraphDao.Properties.UrlBase64.in(urlBase64))
                .unique();
    }

    @NonNull
    public NGGOpenGraph insertOrUpdate(@NonNull String urlBase64, @NonNull OGDto ogDto) {
        // The entity is built from the DTO alone, without loading a stored row first, and
        // insertOrReplace writes it whether or not a row for this key already exists.
        NGGOpenGraph openGraph = createWithDto(urlBase64, ogDto);
        mDatabaseManager.getDaoSessionWritable().getNGGOpenGraphDao().insertOrReplace(openGraph);
        return openGraph;
    }

    @Nullable
    public List<NGGOpenGraph> insertOrUpdateTx(@NonNull Map<String, OGDto> ogDtoMap) {
        // An empty map returns null rather than an empty list, so callers must handle both.
        if (ogDtoMap.size() == 0) return null;

        List<NGGOpenGraph> alreadyExists = mDatabaseManager.getDaoSessionReadable()
                .getNGGOpenGraphDao().queryBuilder()
                .where(NGGOpenGraphDao.Properties.UrlBase64.in(ogDtoMap.keySet())).list();
        List<NGGOpenGraph> newEntries = new ArrayList<>();

        Map<String, NGGOpenGraph> mappedAlreadyExist;
        if (alreadyExists != null && alreadyExists.size() > 0) {
            mappedAlreadyExist = new HashMap<>();
            for (NGGOpenGraph alreadyExist : alreadyExists) {
                mappedAlreadyExist.put(alreadyExist.getUrlBase64(), alreadyExist);
                // Copies the DTO onto the loaded row in place. The map lookup finds a value
                // because the query only matched keys taken from ogDtoMap.
                applyDto(alreadyExist, ogDtoMap.get(alreadyExist.getUrlBase64()));
            }
            // Stored rows are written back in one update transaction before any new rows are
            // inserted.
            mDatabaseManager.getDaoSessionWritable().getNGGOpenGraphDao().updateInTx(alreadyExists);

            // Keys the query did not return become new entities. For example, keys {A, B, C} with
            // only A stored produce new rows for B and C.
            for (String urlBase64 : ogDtoMap.keySet()) {
                if (!mappedAlreadyExist.containsKey(urlBase64)) {
                    newEntries.add(createWithDto(urlBase64, ogDtoMap.get(urlBase64)));
                }
            }
        } else {
            for (String urlBase64 : ogDtoMap.keySet()) {
                newEntries.add(createWithDto(urlBase64, ogDtoMap.get(urlBase64)));
            }
        }

        // Skips the insert transaction when every URL is already cached.
        if (newEntries.size() > 0) {
            mDatabaseManager.getDaoSessionWritable().getNGGOpenGraphDao().insertInTx(newEntries);
        }

        // Sum return value
        if (alreadyExists != null && alreadyExists.size() > 0) {
            newEntries.addAll(alreadyExists);
        }

        // New rows come first in the result and updated rows after them, so the order does not
        // follow the map's iteration order.
        return newEntries;

    }

    @NonNull
    private NGGOpenGraph createWithDto(@NonNull String urlBase64, @NonNull OGDto ogDto) {
        NGGOpenGraph openGraph = new NGGOpenGraph();
        // Fields are copied before the key is set, so the key always comes from the argument.
        applyDto(openGraph, ogDto);
        openGraph.setUrlBase64(urlBase64);
        return openGraph;
    }

    private void applyDto(@NonNull NGGOpenGraph openGraph, @NonNull OGDto ogDto) {
        openGraph.setTitle(ogDto.title);
        openGraph.setDescription(ogDto.description);
        openGraph.setImage(ogDto.image);
        openGraph.setSite(ogDto.site);
        openGraph.setUrl(ogDto.url);
        openGraph.setType(ogDto.type);
        openGraph.setLocale(ogDto.locale);
    }
}

package com.dorvilor.incodeapi;

import com.dorvilor.services.IArtisanService;

/**
 * Holds the running Artisan service for the profile API. The service sets itself when it starts
 * and clears itself (null) when it is destroyed.
 */
public class ArtisanProfileManager {

    /**
     * The holder class creates the single instance on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class ArtisanProfileManagerInstanceHolder {
        private static final ArtisanProfileManager INSTANCE = new ArtisanProfileManager();
    }

    private volatile IArtisanService artisanService;

    private ArtisanProfileManager() {
    }

    /**
     * @return the single instance.
     */
    public static ArtisanProfileManager getInstance() {
        return ArtisanProfileManagerInstanceHolder.INSTANCE;
    }

    /**
     * @param artisanService the running service, or null once it is destroyed.
     */
    public void setArtisanService(IArtisanService artisanService) {
        this.artisanService = artisanService;
    }

    /**
     * @return the running service, or null when none is running.
     */
    public IArtisanService getArtisanService() {
        return artisanService;
    }
}

package com.calvatro.architecture.caddy;

/**
 * Stand-in for the maker's SystemContext: holds the current company id for the running thread.
 */
public class SystemContext {
    private static final ThreadLocal<Long> COMPANY_ID = new ThreadLocal<Long>();

    public static Long getCompanyId() {
        return COMPANY_ID.get();
    }

    public static void setCompanyId(Long companyId) {
        COMPANY_ID.set(companyId);
    }
}

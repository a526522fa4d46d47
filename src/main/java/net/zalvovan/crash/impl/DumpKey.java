package net.zalvovan.crash.impl;

/**
 * The property keys of a crash dump written in properties form (the native side's dumps); the
 * crash type is under "type".
 */
enum DumpKey {
    APP_VERSION_NAME,
    ANDROID_VERSION,
    PHONE_MODEL,
    PRODUCT,
    CARRIER,
    LOCALE,
    STACK_TRACE,
    CRASH_TIMESTAMP,
    TIME_ZONE,
    FREE_MEM_SIZE,
    TOTAL_MEM_SIZE,
    VM_FREE_MEM,
    VM_MAX_MEM,
    DISK_TOTAL,
    DISK_FREE,
    SD_TOTAL,
    SD_FREE,
    BATTERY,
    ORIENTATION,
    BREADCRUMB,
    PIRATED,
    SO_DATA,
    UNITY_VERSION,
    NDK_DUMPDATA,
    TAG
}

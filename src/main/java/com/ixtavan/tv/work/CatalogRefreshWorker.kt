/*
 * Schedules and runs a background rebuild of the catalog for the account stored in XtreamSession.
 * schedule either cancels the unique work or enqueues it with KEEP, so repeated calls do not
 * restart its period. doWork calls invalidate and then ensureCatalog, and asks WorkManager to
 * retry when either throws.
 */
package com.ixtavan.tv.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.epg.CatalogSearch
import app.epg.XtreamSession
import java.util.concurrent.TimeUnit

/** Refaz o catálogo da conta salva em segundo plano, uma vez por dia, em rede não medida. */
class CatalogRefreshWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val session = XtreamSession(applicationContext)
        // Having no saved credentials counts as success, so no retries pile up while logged out.
        if (session.creds == null) return Result.success()
        return runCatching {
            CatalogSearch(applicationContext, session).run {
                invalidate()
                ensureCatalog()
            }
        }.fold({ Result.success() }, { Result.retry() })
    }

    companion object {
        private const val WORK_NAME = "catalog_refresh"

        @JvmStatic
        fun schedule(context: Context, enabled: Boolean) {
            val workManager = WorkManager.getInstance(context.applicationContext)
            if (!enabled) {
                workManager.cancelUniqueWork(WORK_NAME)
                return
            }
            // The period is 24 hours, and the unmetered-network constraint can delay a run beyond
            // it.
            val request = PeriodicWorkRequest.Builder(CatalogRefreshWorker::class.java, 24, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build())
                .build()
            workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}

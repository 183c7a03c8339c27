package com.mivolix.android.transitcheck.services;

import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mivolix.android.transitcheck.tasks.BluetoothModuleRelateTask;
import com.mivolix.android.transitcheck.tasks.BluetoothModuleVerifyTask;
import com.mivolix.android.transitcheck.tasks.BluetoothSearchTask;
import com.mivolix.android.transitcheck.tasks.CleanupInspectionsTask;
import com.mivolix.android.transitcheck.tasks.CommandAcknowledgeTask;
import com.mivolix.android.transitcheck.tasks.DbVerifyTask;
import com.mivolix.android.transitcheck.tasks.DeletePhotosTask;
import com.mivolix.android.transitcheck.tasks.FetchCommandsTask;
import com.mivolix.android.transitcheck.tasks.FileDownloadTask;
import com.mivolix.android.transitcheck.tasks.ImageListTask;
import com.mivolix.android.transitcheck.tasks.InspectionListTask;
import com.mivolix.android.transitcheck.tasks.InspectionUploadTask;
import com.mivolix.android.transitcheck.tasks.LookupUpdateTask;
import com.mivolix.android.transitcheck.tasks.MaintenanceItemsSync;
import com.mivolix.android.transitcheck.tasks.ManualDownloadTask;
import com.mivolix.android.transitcheck.tasks.PurgeReportsTask;
import com.mivolix.android.transitcheck.tasks.QueueInspectionsTask;
import com.mivolix.android.transitcheck.tasks.ReInitPollTask;
import com.mivolix.android.transitcheck.tasks.ReportDownloadTask;
import com.mivolix.android.transitcheck.tasks.SendDeviceLogsTask;
import com.mivolix.android.transitcheck.tasks.SendGpsLogsTask;
import com.mivolix.android.transitcheck.tasks.SendGpsOneShotTask;
import com.mivolix.android.transitcheck.tasks.SendMetricsTask;
import com.mivolix.android.transitcheck.tasks.SendSingleImageTask;
import com.mivolix.android.transitcheck.tasks.ShiftLockTask;
import com.mivolix.android.transitcheck.tasks.StaffAgreementsTask;
import com.mivolix.android.transitcheck.tasks.StaffUpdateTask;
import com.mivolix.android.transitcheck.tasks.TaskMaster;
import com.mivolix.android.transitcheck.tasks.TaskVerifyDelta;
import com.mivolix.android.transitcheck.tasks.TemplateImageSyncTask;
import com.mivolix.android.transitcheck.tasks.TemplateImageTask;
import com.mivolix.android.transitcheck.tasks.TemplateUpdateTask;
import com.mivolix.android.transitcheck.tasks.TimeDriftTask;
import com.mivolix.android.transitcheck.tasks.TransitLockTask;
import com.mivolix.android.transitcheck.tasks.UpdateAgreementsTask;
import com.mivolix.android.transitcheck.tasks.UpdateStaffTask;
import com.mivolix.android.transitcheck.tasks.UpdateVehiclesTask;
import com.mivolix.android.transitcheck.tasks.VehicleUpdateTask;
import com.mivolix.android.transitcheck.tasks.VerifyImagesTask;
import com.mivolix.android.transitcheck.tasks.VersionSyncTask;

import app.task.Marker;
import app.task.Task;
import app.util.Logger;

public class TaskFactory extends Marker
{
    private static final String TAG = TaskFactory.class.getSimpleName();

    /**
     * Maps a task type code (1 to 39, 99) to its task; each code is the one that task passes to
     * its super constructor. Returns null for an unknown code or when construction throws.
     */
    public static Task createTask(Integer taskType, Bundle args)
    {
        Task task = null;
        try
        {
            switch(taskType)
            {
                case 1:
                    task = new BluetoothSearchTask(args);
                    break;

                case 2:
                    task = new BluetoothModuleRelateTask(args);
                    break;

                case 3:
                    task = new BluetoothModuleVerifyTask(args);
                    break;

                case 4:
                    task = new CleanupInspectionsTask(args);
                    break;

                case 5:
                    task = new ManualDownloadTask(args);
                    break;

                case 6:
                    task = new ReportDownloadTask(args);
                    break;

                case 7:
                    task = new InspectionListTask(args);
                    break;

                case 8:
                    task = new QueueInspectionsTask(args);
                    break;

                case 9:
                    task = new SendGpsOneShotTask(args);
                    break;

                case 10:
                    task = new VerifyImagesTask(args);
                    break;

                case 11:
                    task = new InspectionUploadTask(args);
                    break;

                case 12:
                    task = new SendMetricsTask(args);
                    break;

                case 13:
                    task = new SendSingleImageTask(args);
                    break;

                case 14:
                    task = new StaffUpdateTask(args);
                    break;

                case 15:
                    task = new TemplateUpdateTask(args);
                    break;

                case 16:
                    task = new VehicleUpdateTask(args);
                    break;

                case 17:
                    task = new DbVerifyTask(args);
                    break;

                case 18:
                    task = new SendDeviceLogsTask(args);
                    break;

                case 19:
                    task = new FetchCommandsTask(args);
                    break;

                case 20:
                    task = new CommandAcknowledgeTask(args);
                    break;

                case 21:
                    task = new SendGpsLogsTask(args);
                    break;

                case 22:
                    task = new FileDownloadTask(args);
                    break;

                case 23:
                    task = new TaskVerifyDelta(args);
                    break;

                case 24:
                    task = new DeletePhotosTask(args);
                    break;

                case 25:
                    task = new PurgeReportsTask(args);
                    break;

                case 26:
                    task = new ReInitPollTask(args);
                    break;

                case 27:
                    task = new ImageListTask(args);
                    break;

                case 28:
                    task = new MaintenanceItemsSync(args);
                    break;

                case 29:
                    task = new UpdateVehiclesTask(args);
                    break;

                case 30:
                    task = new UpdateStaffTask(args);
                    break;

                case 31:
                    task = new UpdateAgreementsTask(args);
                    break;

                case 32:
                    task = new TimeDriftTask(args);
                    break;

                case 33:
                    task = new TemplateImageSyncTask(args);
                    break;

                case 34:
                    task = new TemplateImageTask(args);
                    break;

                case 35:
                    task = new StaffAgreementsTask(args);
                    break;

                case 36:
                    task = new TransitLockTask(args);
                    break;

                case 37:
                    task = new VersionSyncTask(args);
                    break;

                case 38:
                    task = new LookupUpdateTask(args);
                    break;

                case 39:
                    task = new ShiftLockTask(args);
                    break;

                case 99:
                    task = new TaskMaster(args);
                    break;
            }
        }
        catch(Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }
        if (task == null)
        {
            Logger.logFatal(TAG, "Unable to generate task with taskType: " + taskType + " containing bundle: " + args);
        }

        return task;
    }

    public static Task create(Integer taskType, Bundle args)
    {
        return createTask(taskType, args);
    }
}

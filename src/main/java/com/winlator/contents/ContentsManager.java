package com.winlator.contents;

import android.content.Context;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Installed content packages, one folder each: `filesDir/contents/<type>/<version>`, the type
 * lower-cased as entry names give it (a package's `DXVK` and a known config's `dxvk` are one). A
 * package is a tar archive (plain or xz) holding `profile.json` (type, versionName, versionCode,
 * description and the files it brings, each a `source` in the archive) beside those files.
 */
public class ContentsManager {
    private final Context context;

    public ContentsManager(Context context) {
        this.context = context;
    }

    public static File getContentDir(Context context) {
        return new File(context.getFilesDir(), "contents");
    }

    public static File getInstallDir(Context context, ContentProfile profile) {
        return new File(typeDir(context, profile.type), profile.verName);
    }

    /** The folder of [type]'s packages: its name lower-cased, whatever case the package gives. */
    private static File typeDir(Context context, String type) {
        return new File(getContentDir(context), type.toLowerCase(Locale.ROOT));
    }

    /** The installed package named `<type>-<version>`, or null when it isn't installed. */
    public ContentProfile getProfileByEntryName(String entryName) {
        int dash = entryName.indexOf('-');
        if (dash <= 0 || dash == entryName.length() - 1) return null;
        ContentProfile profile = new ContentProfile(entryName.substring(0, dash), entryName.substring(dash + 1), 0);
        return getInstallDir(context, profile).isDirectory() ? profile : null;
    }

    /** Why a package can't be installed. */
    public enum InstallError { BAD_TAR, NO_PROFILE, BAD_PROFILE, EXISTS, MISSING_FILES }

    public static class InstallException extends Exception {
        public final InstallError error;

        public InstallException(InstallError error) {
            super(error.name());
            this.error = error;
        }
    }

    private File stagingDir() {
        return new File(context.getCacheDir(), "contents_staging");
    }

    /** The installed packages of [type], by version. */
    public List<ContentProfile> getProfiles(String type) {
        List<ContentProfile> profiles = new ArrayList<>();
        File[] dirs = typeDir(context, type).listFiles(File::isDirectory);
        if (dirs != null) for (File dir : dirs) profiles.add(new ContentProfile(type, dir.getName(), 0));
        profiles.sort((a, b) -> a.verName.compareTo(b.verName));
        return profiles;
    }

    /** Unpacks [archive] to the staging folder and reads its profile; [finishInstall] puts it in place. */
    public ContentProfile extract(InputStream archive) throws InstallException {
        File staging = stagingDir();
        deleteTree(staging);
        try (TarArchiveInputStream tar = new TarArchiveInputStream(decompressed(new BufferedInputStream(archive)))) {
            TarArchiveEntry entry;
            boolean any = false;
            while ((entry = tar.getNextEntry()) != null) {
                any = true;
                File out = new File(staging, entry.getName());
                // An entry may name the package's root ("./"), nothing outside it.
                String path = out.getCanonicalPath(), root = staging.getCanonicalPath();
                if (!path.equals(root) && !path.startsWith(root + File.separator)) throw new InstallException(InstallError.BAD_TAR);
                if (entry.isDirectory()) { out.mkdirs(); continue; }
                out.getParentFile().mkdirs();
                try (FileOutputStream os = new FileOutputStream(out)) { tar.transferTo(os); }
            }
            if (!any) throw new InstallException(InstallError.BAD_TAR);
        } catch (IOException e) {
            throw new InstallException(InstallError.BAD_TAR);
        }
        File profileFile = new File(staging, "profile.json");
        if (!profileFile.isFile()) throw new InstallException(InstallError.NO_PROFILE);
        ContentProfile profile;
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(profileFile.toPath()), StandardCharsets.UTF_8));
            profile = new ContentProfile(json.getString("type"), json.getString("versionName"), json.optInt("versionCode"));
            profile.description = json.optString("description");
            if (profile.type.isEmpty() || profile.type.contains("/") || profile.type.equals("..") || profile.verName.isEmpty() || profile.verName.contains("/")) throw new InstallException(InstallError.BAD_PROFILE);
            JSONArray files = json.optJSONArray("files");
            for (int i = 0; files != null && i < files.length(); i++) {
                if (!new File(staging, files.getJSONObject(i).getString("source")).exists()) throw new InstallException(InstallError.MISSING_FILES);
            }
        } catch (InstallException e) {
            throw e;
        } catch (Exception e) {
            throw new InstallException(InstallError.BAD_PROFILE);
        }
        if (getInstallDir(context, profile).exists()) throw new InstallException(InstallError.EXISTS);
        return profile;
    }

    private static InputStream decompressed(BufferedInputStream in) throws IOException {
        in.mark(6);
        byte[] magic = new byte[6];
        int read = in.read(magic);
        in.reset();
        return read == 6 && XZCompressorInputStream.matches(magic, 6) ? new XZCompressorInputStream(in) : in;
    }

    /** Moves the extracted [profile] into its install folder. */
    public void finishInstall(ContentProfile profile) throws IOException {
        File target = getInstallDir(context, profile);
        target.getParentFile().mkdirs();
        if (!stagingDir().renameTo(target)) throw new IOException("Can't move " + stagingDir() + " to " + target);
    }

    public void remove(ContentProfile profile) {
        deleteTree(getInstallDir(context, profile));
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}

/*
 * Maps container ids to folders named with a fixed prefix under the image's home folder, which is
 * found once at construction. Listing and lookup build Container objects and keep only those whose
 * loadData succeeds, while creation lays out a minimal Wine prefix and saves default settings.
 */
package com.winlator.container;

import android.content.Context;

import com.winlator.core.FileUtils;
import com.winlator.xenvironment.ImageFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds, creates and deletes containers. Each container is a folder `xuser-<id>` under the image's
 * home folder, holding its `.container` settings and its Wine prefix.
 */
public class ContainerManager {
    private static final String DIR_PREFIX = "xuser-";
    private final File homeDir;

    public ContainerManager(Context context) {
        this.homeDir = ImageFs.find(context).getHomeDir();
    }

    public List<Container> getContainers() {
        List<Container> out = new ArrayList<>();
        File[] dirs = homeDir.listFiles();
        // listFiles gives null when the folder is missing or unreadable, which yields an empty
        // list.
        if (dirs == null) return out;
        for (File dir : dirs) {
            if (!dir.isDirectory() || !dir.getName().startsWith(DIR_PREFIX)) continue;
            // The id is the folder name minus the prefix: xuser-3 becomes "3".
            Container c = new Container(dir.getName().substring(DIR_PREFIX.length()), dir);
            if (c.loadData()) out.add(c);
        }
        return out;
    }

    public Container getContainerById(String id) {
        Container c = new Container(id, dirOf(id));
        // Null when the settings file is missing or unreadable.
        return c.loadData() ? c : null;
    }

    public boolean hasContainer(String id) {
        // Checks only that the file exists, without parsing it, so this can be true where
        // getContainerById gives null.
        return new File(dirOf(id), Container.CONFIG_FILE).isFile();
    }

    /** Makes the folder, an empty Wine prefix layout and the settings file of a new container. */
    public Container createContainer(String id) {
        File dir = dirOf(id);
        new File(dir, ".wine/drive_c/windows").mkdirs();
        new File(dir, ".wine/drive_c/users/xuser").mkdirs();
        for (String reg : new String[]{"system.reg", "user.reg", "userdef.reg"}) {
            File f = new File(dir, ".wine/" + reg);
            // Registry files get only their header, and existing ones are kept.
            if (!f.exists()) FileUtils.writeString(f, "WINE REGISTRY Version 2\n;; All keys relative to \\\\Machine\n\n");
        }
        Container c = new Container(id, dir);
        // The name starts as the id; saveData writes it together with every other default.
        c.setName(id);
        c.saveData();
        return c;
    }

    public boolean removeContainer(Container container) {
        return deleteTree(container.getRootDir());
    }

    private File dirOf(String id) {
        return new File(homeDir, DIR_PREFIX + id);
    }

    private static boolean deleteTree(File f) {
        // A symlink is removed itself and never followed, so its target's contents are left alone.
        if (FileUtils.isSymlink(f)) return f.delete();
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        // Also true when the entry is already gone.
        return f.delete() || !f.exists();
    }
}

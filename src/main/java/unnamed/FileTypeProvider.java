/*
 * Supplies the FileType for each media category hook that MediaTypeResolver declares. Each hook
 * returns a new FileType built from three drawable resources: a preview image, an attach icon and
 * a preview-info image. AttachmentViewBinder reads these through getBackground, getRes and
 * getTextInfoBackground to style a tile. Every call builds a new object, so callers never share a
 * FileType instance.
 */
package unnamed;

import ru.pelraro.mailbox.content.FileType;

import tormail.mail.ru.R;

public class FileTypeProvider extends MediaTypeResolver {

    /**
     * Every hook delegates to a protected factory, so a subclass can change one resource set by
     * overriding that factory alone.
     */
    @Override
    protected MediaCategory createImage() {
        return imageFileType();
    }

    @Override
    protected MediaCategory createVideo() {
        return movieFileType();
    }

    @Override
    protected MediaCategory createApk() {
        return apkFileType();
    }

    @Override
    protected MediaCategory createAudio() {
        return musicFileType();
    }

    @Override
    protected MediaCategory createOther() {
        return defaultFileType();
    }

    @Override
    protected MediaCategory createSpreadsheet() {
        return spreadsheetFileType();
    }

    @Override
    protected MediaCategory createEbook() {
        return bookFileType();
    }

    @Override
    protected MediaCategory createPresentation() {
        return pptFileType();
    }

    @Override
    protected MediaCategory createArchive() {
        return zipFileType();
    }

    /**
     * This hook returns the passbook resource set.
     */
    @Override
    protected MediaCategory createBinary() {
        return passbookFileType();
    }

    @Override
    protected MediaCategory createTextFile() {
        return textFileType();
    }

    @Override
    protected MediaCategory createDocument() {
        return docFileType();
    }

    /**
     * This hook returns the power point resource set, which differs from the ppt set used by
     * createPresentation.
     */
    @Override
    protected MediaCategory createDrawing() {
        return powerPointFileType();
    }

    /**
     * This hook returns the html resource set.
     */
    @Override
    protected MediaCategory createZip() {
        return htmlFileType();
    }

    /**
     * This hook returns the pdf resource set.
     */
    @Override
    protected MediaCategory createFont() {
        return pdfFileType();
    }

    /**
     * Music resources, returned by createAudio.
     */
    protected FileType musicFileType() {
        return new FileType(R.drawable.preview_music, R.drawable.ic_attach_music, R.drawable.preview_info_music);
    }

    protected FileType spreadsheetFileType() {
        return new FileType(R.drawable.preview_xls, R.drawable.ic_attach_xls, R.drawable.preview_info_xls);
    }

    protected FileType movieFileType() {
        return new FileType(R.drawable.preview_movie, R.drawable.ic_attach_movie, R.drawable.preview_info_movie);
    }

    /**
     * Image resources, returned by createImage.
     */
    protected FileType imageFileType() {
        return new FileType(R.drawable.preview_image, R.drawable.ic_attach_image, R.drawable.preview_info_image);
    }

    protected FileType pptFileType() {
        return new FileType(R.drawable.preview_ppt, R.drawable.ic_attach_ppt, R.drawable.preview_info_ppt);
    }

    protected FileType docFileType() {
        return new FileType(R.drawable.preview_doc, R.drawable.ic_attach_doc, R.drawable.preview_info_doc);
    }

    protected FileType pdfFileType() {
        return new FileType(R.drawable.preview_pdf, R.drawable.ic_attach_pdf, R.drawable.preview_info_pdf);
    }

    protected FileType powerPointFileType() {
        return new FileType(R.drawable.preview_power_point, R.drawable.ic_attach_point, R.drawable.preview_info_power_point);
    }

    protected FileType textFileType() {
        return new FileType(R.drawable.preview_text, R.drawable.ic_attach_text, R.drawable.preview_info_text);
    }

    protected FileType htmlFileType() {
        return new FileType(R.drawable.preview_html, R.drawable.ic_attach_html, R.drawable.preview_info_html);
    }

    protected FileType zipFileType() {
        return new FileType(R.drawable.preview_zip, R.drawable.ic_attach_zip, R.drawable.preview_info_zip);
    }

    protected FileType bookFileType() {
        return new FileType(R.drawable.preview_book, R.drawable.ic_attach_book, R.drawable.preview_info_book);
    }

    protected FileType apkFileType() {
        return new FileType(R.drawable.preview_apk, R.drawable.ic_attach_apk, R.drawable.preview_info_apk);
    }

    protected FileType passbookFileType() {
        return new FileType(R.drawable.preview_passbook, R.drawable.ic_attach_passbook, R.drawable.preview_info_passbook);
    }

    /**
     * Fallback for any other extension, returned by createOther.
     */
    protected FileType defaultFileType() {
        // The icon argument is 0, so this type carries no icon resource, only preview and info
        // images.
        return new FileType(R.drawable.preview_default, 0, R.drawable.preview_info_default);
    }
}
